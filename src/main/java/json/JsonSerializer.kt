package json

import com.google.gson.Gson

class JsonSerializer {
    fun serialize(value: Any?): String = gson.toJson(value)

    private companion object {
        // Gson is thread-safe; one instance serves every serializer.
        val gson = Gson()
    }
}
