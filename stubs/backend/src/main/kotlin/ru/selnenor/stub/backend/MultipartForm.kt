/*
 * Backend stand-in (stubs/backend), not the product's server: multipart/form-data bodies.
 */
package ru.selnenor.stub.backend

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer

/**
 * The text fields and file parts of one multipart request (Retrofit `@Part` uploads).
 */
class MultipartForm(val fields: Map<String, String>, val files: List<Part>) {

    /** One uploaded file. */
    class Part(val name: String, val fileName: String, val mime: String, val bytes: ByteArray)

    fun field(name: String): String? = fields[name]?.takeIf { it.isNotEmpty() }

    fun file(name: String = "file"): Part? = files.firstOrNull { it.name == name } ?: files.firstOrNull()

    companion object {
        private val nameRegex = Regex("(?:^|;)\\s*name=\"([^\"]*)\"")
        private val fileRegex = Regex("filename=\"([^\"]*)\"")

        /** Parses [body]; a request that is not multipart gives an empty form. */
        fun parse(contentType: String?, body: ByteArray): MultipartForm {
            val boundary = contentType?.toMediaTypeOrNull()?.parameter("boundary")
                ?: return MultipartForm(emptyMap(), emptyList())
            val fields = LinkedHashMap<String, String>()
            val files = ArrayList<Part>()
            MultipartReader(Buffer().write(body), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = nameRegex.find(disposition)?.groupValues?.get(1).orEmpty()
                    val fileName = fileRegex.find(disposition)?.groupValues?.get(1)
                    val bytes = part.body.readByteArray()
                    if (fileName != null) {
                        val mime = part.headers["Content-Type"] ?: "application/octet-stream"
                        files += Part(name, fileName, mime, bytes)
                    } else {
                        fields[name] = String(bytes, Charsets.UTF_8)
                    }
                }
            }
            return MultipartForm(fields, files)
        }
    }
}
