@file:JvmName("ProfilePhotoModuleKt")

package app.meldavio.profilephoto

/**
 * Longest preview edge, in pixels.
 */
internal const val maxPreviewEdge = 2048

/**
 * Matches the 36-character UUID names that createPreview writes.
 */
internal val previewName = Regex("""[a-f0-9-]{36}\.jpg""")
