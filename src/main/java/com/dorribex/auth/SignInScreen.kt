/*
 * Shows the sign-in form: two locally held text fields feed either model.signIn or model.signUp,
 * and the screen redraws from the model's busy and error flows. While busy is true both buttons
 * are disabled and the primary label reads "working…", so a second tap cannot start a parallel
 * request. Any error string the model publishes stays in red under the buttons until the model
 * clears it. The typed text survives recomposition through remember, but plain remember does not
 * keep it across configuration changes.
 */
package com.dorribex.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorribex.ui.PbBrandLockup
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType
import com.dorribex.ui.tronGrid

/** Email + password sign-in and sign-up, through [model]; its error shows under the buttons. */
@Composable
fun SignInScreen(model: AuthViewModel) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so busy
    // and error are read only while the screen is visible.
    val busy by model.busy.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // One colour set is shared by both fields so email and password look the same; labels stay dim
    // whether focused or not.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Pb.ice, unfocusedTextColor = Pb.ice,
        cursorColor = Pb.cyan, focusedBorderColor = Pb.cyan, unfocusedBorderColor = Pb.edge,
        focusedLabelColor = Pb.dim, unfocusedLabelColor = Pb.dim,
    )

    Column(
        Modifier.fillMaxSize().background(Pb.bg).tronGrid().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PbBrandLockup()
        Spacer(Modifier.height(28.dp))
        OutlinedTextField(
            value = email, onValueChange = { email = it },
            label = { Text("email") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(), colors = fieldColors,
        )
        Spacer(Modifier.height(10.dp))
        // PasswordVisualTransformation only masks what is drawn; signIn and signUp still receive
        // the raw password string.
        OutlinedTextField(
            value = password, onValueChange = { password = it },
            label = { Text("password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(), colors = fieldColors,
        )
        Spacer(Modifier.height(18.dp))
        // Email and password go to the model exactly as typed, with no trimming or empty check in
        // this screen.
        Button(
            onClick = { model.signIn(email, password) },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Pb.cyan, contentColor = Pb.bg),
        ) { Text(if (busy) "working…" else "SIGN IN", style = PbType.mono(14, FontWeight.Bold)) }
        Spacer(Modifier.height(10.dp))
        OutlinedButton(
            onClick = { model.signUp(email, password) },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("CREATE ACCOUNT", color = Pb.cyan, style = PbType.mono(12, FontWeight.Bold)) }
        // A null error draws nothing, not even the spacer, so the column only grows when there is
        // a message.
        error?.let {
            Spacer(Modifier.height(14.dp))
            Text(it, color = Pb.danger, textAlign = TextAlign.Center, style = PbType.mono(12))
        }
    }
}
