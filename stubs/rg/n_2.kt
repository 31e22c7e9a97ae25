// Stand-in for the obfuscated gson JsonObject (rg.n_2): a wrapper over gson's JsonObject, which is
// final. m/l = addProperty, j = add, n() = entrySet, toString() = the JSON text.
package rg

import com.google.gson.JsonElement
import com.google.gson.JsonObject

class n_2 {

    private val json = JsonObject()

    fun m(property: String, value: String?) = json.addProperty(property, value)

    fun l(property: String, value: Number?) = json.addProperty(property, value)

    /** A null value is stored as JSON null. */
    fun j(property: String, value: n_2?) = json.add(property, value?.json)

    fun j(property: String, value: JsonElement?) = json.add(property, value)

    fun n(): Set<Map.Entry<String, JsonElement>> = json.entrySet()

    override fun toString(): String = json.toString()
}
