package com.zensarex.pegacodigo

// Error devuelto por el servidor (con su código HTTP y mensaje listo para mostrar).
class ApiException(val codigo: Int, mensaje: String) : Exception(mensaje)
