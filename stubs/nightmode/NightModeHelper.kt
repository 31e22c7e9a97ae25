// Stand-in for the obfuscated nightmode.NightModeHelper: the app-wide default night mode, as
// androidx AppCompatDelegate keeps it (MODE_NIGHT_* values).
package nightmode

import androidx.appcompat.app.AppCompatDelegate

object NightModeHelper {

    @JvmStatic
    fun getDefaultNightMode(): Int = AppCompatDelegate.getDefaultNightMode()
}
