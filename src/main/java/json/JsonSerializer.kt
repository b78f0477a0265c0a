package json

import com.google.gson.Gson

class JsonSerializer {
    private val gson = Gson()

    fun serialize(value: Any?): String = gson.toJson(value)
}
