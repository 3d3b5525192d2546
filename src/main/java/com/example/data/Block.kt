/*
 * Holds one node of a workflow tree, with a type, string parameters and two child lists, and
 * converts it to and from org.json objects. toJson and fromJson recurse through both child lists,
 * so a whole nested program round-trips as one JSON object. toJsonArray and fromJsonArrayString do
 * the same for a top-level list as a single string. createDefaultTemplate builds a new childless
 * block with a random id and a fixed parameter set chosen by its type.
 */
package com.example.data

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// A single workflow step with its parameters and nested child steps
data class Block(
    val id: String,
    val type: BlockType,
    val params: Map<String, String> = emptyMap(),
    val subBlocks: List<Block> = emptyList(),          // Scoped instructions
    val elseSubBlocks: List<Block> = emptyList()        // ELSE instructions
) {
    // Serializes this block and its children into a JSON object
    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("id", id)
        // The type is stored by its enum name, and fromJson reads it back with valueOf. Renaming a
        // BlockType constant therefore makes previously saved JSON fail to load.
        obj.put("type", type.name)

        // Serialize Params Map
        val paramsObj = JSONObject()
        // Every value is a string, so numbers such as a duration of "500" travel as text and are
        // written to JSON as strings.
        params.forEach { (key, value) ->
            paramsObj.put(key, value)
        }
        obj.put("params", paramsObj)

        // Serialize SubBlocks and ElseSubBlocks recursively
        val subArray = JSONArray()
        // Each child serializes its own children in turn, so recursion depth equals the nesting
        // depth of the tree.
        subBlocks.forEach { child ->
            subArray.put(child.toJson())
        }
        // Both arrays are always written, even when empty, so output always carries the id, type,
        // params, subBlocks and elseSubBlocks keys.
        obj.put("subBlocks", subArray)

        val elseArray = JSONArray()
        elseSubBlocks.forEach { child ->
            elseArray.put(child.toJson())
        }
        obj.put("elseSubBlocks", elseArray)

        return obj
    }

    companion object {
        // Rebuilds a block and its children from a JSON object
        fun fromJson(obj: JSONObject): Block {
            // `id` and `type` are required: getString throws JSONException when either key is
            // absent.
            val id = obj.getString("id")
            val typeStr = obj.getString("type")
            // An unknown type name throws IllegalArgumentException, which aborts decoding of the
            // whole list that contains this block.
            val type = BlockType.valueOf(typeStr)

            val paramsMap = mutableMapOf<String, String>()
            // A missing params, subBlocks or elseSubBlocks key is tolerated and yields an empty
            // map or list, so older or hand-written JSON without them still loads.
            if (obj.has("params")) {
                val pObj = obj.getJSONObject("params")
                val keys = pObj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    paramsMap[key] = pObj.getString(key)
                }
            }

            val subBlocksList = mutableListOf<Block>()
            if (obj.has("subBlocks")) {
                val sArray = obj.getJSONArray("subBlocks")
                for (i in 0 until sArray.length()) {
                    // Every element must be a JSON object; getJSONObject throws on anything else.
                    subBlocksList.add(fromJson(sArray.getJSONObject(i)))
                }
            }

            val elseSubBlocksList = mutableListOf<Block>()
            if (obj.has("elseSubBlocks")) {
                val esArray = obj.getJSONArray("elseSubBlocks")
                for (i in 0 until esArray.length()) {
                    elseSubBlocksList.add(fromJson(esArray.getJSONObject(i)))
                }
            }

            return Block(
                id = id,
                type = type,
                params = paramsMap,
                subBlocks = subBlocksList,
                elseSubBlocks = elseSubBlocksList
            )
        }

        // Encodes block listing sequence into raw serializable JSON strings
        fun toJsonArray(blocks: List<Block>): String {
            val array = JSONArray()
            blocks.forEach { block ->
                array.put(block.toJson())
            }
            // A single TOAST with no children yields
            // [{"id":"…","type":"TOAST","params":{"message":"…"},"subBlocks":[],"elseSubBlocks":[]}].
            return array.toString()
        }

        // Decodes raw serialized block strings back to list entity elements
        fun fromJsonArrayString(arrayStr: String): List<Block> {
            // Only the exact empty string is mapped to an empty list. Blank or other non-array
            // text reaches the JSONArray constructor and throws JSONException.
            if (arrayStr.isEmpty()) return emptyList()
            val list = mutableListOf<Block>()
            val array = JSONArray(arrayStr)
            for (i in 0 until array.length()) {
                list.add(fromJson(array.getJSONObject(i)))
            }
            return list
        }

        // Helper function to generate logical uuid and default configurations for given blocks
        fun createDefaultTemplate(type: BlockType): Block {
            // A new random id on every call keeps two templates of the same type distinguishable.
            val randomUid = UUID.randomUUID().toString()
            // For example, LOOP gives params {count="3"} and DELAY gives {duration_sec="2"}; all
            // values are strings, like every other params map.
            val defaultParams: Map<String, String> = when (type) {
                BlockType.TOAST -> mapOf("message" to "\u3053\u3093\u306b\u3061\u306f\uff01\u81ea\u52d5\u5316\u3092\u5b9f\u884c\u3057\u307e\u3057\u305f\u3002")
                BlockType.SPEAK -> mapOf("text" to "\u30ef\u30fc\u30af\u30d5\u30ed\u30fc\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\uff01")
                BlockType.VIBRATE -> mapOf("duration" to "500", "pattern" to "Short")
                BlockType.SOUND -> mapOf("sound_type" to "Notification")
                BlockType.DELAY -> mapOf("duration_sec" to "2")
                BlockType.LOG -> mapOf("log_message" to "\u81ea\u52d5\u30ed\u30b0\u8a18\u9332")
                BlockType.LOOP -> mapOf("count" to "3")
                BlockType.IF_BATTERY -> mapOf("operand" to "Greater Than", "value" to "20")
                BlockType.IF_COMPARE -> mapOf("value1" to "[\u30d0\u30c3\u30c6\u30ea\u30fc\u6b8b\u91cf]", "operator" to ">", "value2" to "50")
                BlockType.SET_VARIABLE -> mapOf("value" to "[\u30d0\u30c3\u30c6\u30ea\u30fc\u6b8b\u91cf]", "variable_name" to "\u5909\u65701")
                BlockType.CALCULATE -> mapOf("variable_name" to "\u5909\u65701", "value1" to "[\u5909\u65701]", "operator" to "-", "value2" to "20")
                BlockType.SET_SETTING -> mapOf("setting_type" to "Wi-Fi", "setting_value" to "OFF", "text_param" to "\u30c6\u30b9\u30c8")
                BlockType.GET_BATTERY -> mapOf("variable_name" to "\u30d0\u30c3\u30c6\u30ea\u30fc\u6b8b\u91cf")
                BlockType.GET_TIME -> mapOf("variable_name" to "\u4eca\u306e\u6642\u9593")
                BlockType.GET_DATE -> mapOf("variable_name" to "\u4eca\u306e\u65e5\u4ed8", "format" to "yyyy\u5e74MM\u6708dd\u65e5")
                BlockType.GET_ANDROID_VERSION -> mapOf("variable_name" to "Android\u30d0\u30fc\u30b8\u30e7\u30f3")
                BlockType.GET_DEVICE_INFO -> mapOf("variable_name" to "\u30b9\u30c8\u30ec\u30fc\u30b8\u60c5\u5831", "info_type" to "ROM\u7a7a\u304d\u5bb9\u91cf")
                BlockType.GET_GPS -> mapOf("variable_name" to "GPS")
                BlockType.GET_ACCELERATION -> mapOf("variable_name" to "\u52a0\u901f\u5ea6")
                BlockType.GET_CPU_TEMP -> mapOf("variable_name" to "CPU\u6e29\u5ea6")
                BlockType.CREATE_TEXT -> mapOf("template" to "\u65e5\u4ed8\u306f[\u4eca\u306e\u65e5\u4ed8]\u3001\u7a7a\u304d\u5bb9\u91cf\u306f[\u30b9\u30c8\u30ec\u30fc\u30b8\u60c5\u5831]\u3067\u3059\uff01", "variable_name" to "\u30c6\u30ad\u30b9\u30c8")
                BlockType.TAKE_PHOTO -> mapOf("camera_facing" to "\u80cc\u9762", "variable_name" to "\u5199\u771f\u30d5\u30a1\u30a4\u30eb", "media_type" to "\u5199\u771f")
                BlockType.WRITE_FILE -> mapOf("content" to "[\u30c6\u30ad\u30b9\u30c8]", "filename" to "output.txt", "variable_name" to "\u4fdd\u5b58\u7d50\u679c")
                BlockType.SYSTEM_NOTIFICATION -> mapOf("title" to "\u81ea\u52d5\u5316\u901a\u77e5", "content" to "[\u30c6\u30ad\u30b9\u30c8]", "progress" to "")
                BlockType.COMMENT -> mapOf("comment" to "\u30b3\u30e1\u30f3\u30c8\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044")
                BlockType.ALERT_DIALOG -> mapOf("title" to "\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044", "message" to "\u51e6\u7406\u3092\u9032\u3081\u307e\u3059\u304b\uff1f", "btn1_label" to "\u306f\u3044", "btn2_label" to "\u3044\u3044\u3048")
                // BREAK and any type not listed above get no parameters.
                BlockType.BREAK -> emptyMap()
                else -> emptyMap()
            }

            // Templates always start without children; nested steps must be added by copying the
            // block with new lists.
            return Block(
                id = randomUid,
                type = type,
                params = defaultParams,
                subBlocks = emptyList(),
                elseSubBlocks = emptyList()
            )
        }
    }
}
