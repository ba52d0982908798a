package com.zensarex.pegacodigo

// Versión más reciente que anuncia el servidor (Api.versionDisponible).
data class VersionApp(val version: String, val url: String, val codigo: Long, val sha256: String)
