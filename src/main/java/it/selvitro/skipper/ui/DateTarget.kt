package it.selvitro.skipper.ui

/** Which end of the range the open `DatePicker` is editing. */
internal enum class DateTarget { From, To }
