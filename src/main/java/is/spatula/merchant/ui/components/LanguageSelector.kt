/*
 * Shows the current app language as an upper-case code with a dropdown arrow; a tap opens a menu
 * of the offered languages, and picking one passes its tag to AppCompatDelegate. Whether the menu
 * is open is remembered local state. The code shown is re-read from the app locales on each
 * composition.
 */
package `is`.spatula.merchant.ui.components

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import `is`.spatula.merchant.ui.theme.FontSize
import java.util.Locale

/** Language tags the app offers, each named in its own language (as MainActivity seeds them). */
private val AppLanguages = listOf("en" to "English", "de" to "Deutsch", "nl" to "Nederlands")

/**
 * The current app language as a short code; choosing another sets the app locale through
 * AppCompatDelegate, which re-creates the activity in that language.
 */
@Composable
fun LanguageSelector(modifier: Modifier = Modifier) {
    // Closed both when the menu is dismissed and when a language is picked, so the menu never
    // stays open over the re-created activity.
    var open by remember { mutableStateOf(false) }
    // When the app sets no locale of its own, the list is empty and index 0 gives null, so the
    // system default language shows instead; a tag such as "de-DE" shows only "de".
    val current = AppCompatDelegate.getApplicationLocales()[0]?.language ?: Locale.getDefault().language
    Row(
        modifier.bounceClick { open = true }.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Locale.ROOT keeps the upper-casing independent of the device language, so "nl" always
        // reads "NL".
        Text(current.uppercase(Locale.ROOT), color = Color.White, fontSize = FontSize.label)
        Icon(Icons.Default.ExpandMore, null, Modifier.size(18.dp), tint = Color.White)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The current language is listed too; picking it sets the same tag again.
            AppLanguages.forEach { (tag, name) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        open = false
                        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
                    },
                )
            }
        }
    }
}
