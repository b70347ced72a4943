package com.rentania.upspm.core.report

/** XML text escaping for the report parts. */
object Xml {

    /** Escapes the five XML special characters, for text and attribute values alike. */
    fun escape(s: String): String = buildString(s.length) {
        for (ch in s) when (ch) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&apos;")
            else -> append(ch)
        }
    }

    private val entity = Regex("&(lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);")

    /**
     * Resolves the named and numeric entities; "&amp;" goes last, so "&amp;lt;"
     * stays the text "&lt;".
     */
    fun unescape(s: String): String = entity.replace(s) { m ->
        when (val e = m.groupValues[1]) {
            "lt" -> "<"; "gt" -> ">"; "quot" -> "\""; "apos" -> "'"
            else -> {
                val code = if (e.startsWith("#x")) e.drop(2).toInt(16) else e.drop(1).toInt()
                String(Character.toChars(code))
            }
        }
    }.replace("&amp;", "&")

    /**
     * Escaped text for inside a `<w:t>`: line breaks and tabs become Word's
     * `<w:br/>` and `<w:tab/>` between closed and reopened text elements. The
     * reopened `<w:t>` is bare, so the xml:space pass that follows covers it.
     */
    fun wordText(s: String): String =
        escape(s).replace("\r\n", "\n")
            .replace("\n", "</w:t><w:br/><w:t>")
            .replace("\t", "</w:t><w:tab/><w:t>")
}
