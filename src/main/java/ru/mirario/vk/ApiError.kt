package ru.mirario.vk

/** Провал API, отдельный от обычных исключений. */

class ApiError(message: String) : Exception(message)
