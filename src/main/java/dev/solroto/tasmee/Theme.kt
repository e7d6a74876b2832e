package dev.solroto.tasmee

/** The colour scheme chosen in the settings; SYSTEM follows the device. */
enum class Theme { SYSTEM, DARK, LIGHT }
