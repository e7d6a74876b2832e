package dev.solroto.tasmee

/** Which bottom sheet is open. */
enum class Sheet { Picker, Search, Marks, Settings, About }
