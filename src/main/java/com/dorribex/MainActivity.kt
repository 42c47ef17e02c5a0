/*
 * Single activity that turns on edge-to-edge drawing before the superclass setup, then shows
 * PartyBot5000App as its Compose content.
 */
package com.dorribex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { PartyBot5000App() }
    }
}
