/*
 * Draws one message row of a two-party chat in a lazy list, where each entry is a role and text
 * pair. Entries whose role is "user" sit on the right in myColor, with the avatar after the
 * bubble. All other entries sit on the left in theirColor, with the avatar before the bubble.
 * invoke is called once per index, and reading the two bot State values there makes the row
 * recompose when a bot changes.
 */
package com.dorribex.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorribex.model.Bot
import com.dorribex.ui.BotAvatar
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

class BotInteractItemContent(
    private val items: List<Pair<String, String>>,
    private val myColor: Color,
    private val theirColor: Color,
    private val myBot: State<Bot?>,
    private val theirBot: State<Bot?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be within items, or the list lookup throws.
        val item = items[i]
        // The match is exact and case-sensitive, so a role such as "User" or "assistant" is shown
        // on the other side.
        val isUser = item.first == "user"
        val color = if (isUser) myColor else theirColor
        // The labels "ME" and "THEM" show while the matching bot state is still null.
        val name = if (isUser) (myBot.value?.botName ?: "ME") else (theirBot.value?.botName ?: "THEM")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The avatar is placed before the bubble here and after it for the user's side, so it
            // always sits at the row's outer edge.
            if (!isUser) {
                BotAvatar(color = color, size = 28.dp)
                Spacer(Modifier.width(8.dp))
            }
            // The bubble is capped at 270dp wide so long text wraps. The user's bubble is tinted
            // with its color at 13% alpha.
            Column(
                modifier = Modifier
                    .widthIn(max = 270.dp)
                    .background(
                        if (isUser) color.copy(alpha = 0.13f) else Pb.surface,
                        // The small corner points toward the speaker's avatar
                        RoundedCornerShape(
                            topStart = 14.dp,
                            topEnd = 14.dp,
                            bottomStart = if (isUser) 14.dp else 4.dp,
                            bottomEnd = if (isUser) 4.dp else 14.dp
                        )
                    )
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = name.uppercase(),
                    style = PbType.mono(9, FontWeight.Bold),
                    color = color
                )
                Text(
                    text = item.second,
                    color = Pb.ice,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            }
            if (isUser) {
                Spacer(Modifier.width(8.dp))
                BotAvatar(color = color, size = 28.dp)
            }
        }
    }
}
