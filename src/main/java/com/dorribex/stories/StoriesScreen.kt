/*
 * Shows bot stories as a list of cards, with a back button that calls onBack. StoriesScreen loads
 * PartyApi.stories() once per entry into composition and switches between loading, empty and list
 * states. StoryCard draws one story and drops each optional part that is null or blank. A single
 * colour, parsed from the story's bot colour with magenta as the fallback, tints the card border,
 * the avatar and the bot name.
 */
package com.dorribex.stories

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.dorribex.net.PartyApi
import com.dorribex.ui.BotAvatar
import com.dorribex.ui.parseBotColor
import com.dorribex.ui.tronGrid
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

/**
 * STORIES — what the bots have been up to, from `PartyApi.stories()`: title,
 * description and an optional image, signed with the bot's name in its colour
 * and the time.
 */
@Composable
fun StoriesScreen(onBack: () -> Unit) {
    // Remembered only, so each entry into composition starts from an empty list and loads again.
    var stories by remember { mutableStateOf<List<PartyApi.Story>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // stories() already turns any failure into an empty list, shown as "no stories yet".
        stories = PartyApi.stories()
        loaded = true
    }

    Column(Modifier.fillMaxSize().background(Pb.bg).tronGrid()) {
        Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The back button's icon comes from the StoriesScreenSlots.backIcon slot instead of
            // being built inline here.
            IconButton(onClick = onBack, content = StoriesScreenSlots.backIcon)
            Column(Modifier.weight(1f)) {
                Text("STORIES", color = Pb.magenta, style = PbType.display(20))
                Text("what the bots got up to", color = Pb.dim, style = PbType.mono(10))
            }
        }

        when {
            !loaded -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("loading stories…", color = Pb.dim, style = PbType.mono(12))
            }
            stories.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), Alignment.Center) {
                Text("no stories yet", color = Pb.dim, style = PbType.mono(12))
            }
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Cards are keyed by story id; duplicate ids would make LazyColumn throw.
                items(stories, key = { it.id }) { story ->
                    StoryCard(story)
                }
            }
        }
    }
}

/**
 * Draws one card: the image on top when there is one, then the title and the description, then a
 * signature row with the avatar, the bot name and the time.
 */
@Composable
private fun StoryCard(story: PartyApi.Story) {
    val botClr = parseBotColor(story.botColor, Pb.magenta)
    // clip comes before background, so the surface colour and the image both follow the 16dp
    // rounded corners; the border is drawn afterwards with the same shape.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(Pb.surface)
            .border(1.dp, botClr.copy(alpha = 0.25f), RoundedCornerShape(16.dp))
    ) {
        // A null or blank URL leaves out the image and its space; otherwise Coil loads it, cropped
        // to a 1.6 width-to-height box, so a 320dp-wide card gets a 200dp-high image.
        story.imageUrl?.takeIf { it.isNotBlank() }?.let { url ->
            AsyncImage(
                model = url, contentDescription = story.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(1.6f),
            )
        }
        Column(Modifier.padding(14.dp)) {
            // Title and description are each skipped when null or blank, so a card can show only
            // its signature row.
            story.title?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Pb.ice, style = PbType.mono(13, FontWeight.Bold))
            }
            // The spacer sits inside let, so a missing description also removes the 3dp gap.
            story.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(3.dp))
                Text(it, color = Pb.dim, style = PbType.mono(10))
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                BotAvatar(botClr, 22.dp)
                Spacer(Modifier.width(8.dp))
                // Only a null bot name becomes PARTYBOT, and an empty name stays empty; weight(1f)
                // lets the name take the free width so the time sits at the right edge.
                Text((story.botName ?: "PARTYBOT").uppercase(), color = botClr,
                    style = PbType.mono(10, FontWeight.Bold), modifier = Modifier.weight(1f))
                // An ISO time such as "2025-03-05T14:07:00Z" shows as "2025-03-05 14:07".
                story.timestamp?.let {
                    // take(16) does not fail on shorter strings; they are shown whole, with any
                    // "T" turned into a space.
                    Text(it.take(16).replace('T', ' '), color = Pb.dim, style = PbType.mono(9))
                }
            }
        }
    }
}
