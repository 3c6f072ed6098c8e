package com.pelralio.tv.data

/**
 * The backend's fixed URLs, pointed elsewhere (a stand-in on this machine, for example) by the
 * Java system property "pelralio.backend", such as "http://127.0.0.1:8099". Unset, they stay.
 */
internal fun backendUrl(url: String): String {
    val base = System.getProperty("pelralio.backend")?.trimEnd('/') ?: return url
    return url.replace(Regex("^https://(backend|ads)\\.example"), base)
}
