// Stand-in for the obfuscated charset constants fo.c_2: b is the name of UTF-8, given to zxing as
// the CHARACTER_SET decode hint.
package fo

object c_2 {

    @JvmField
    val b: String = Charsets.UTF_8.name()
}
