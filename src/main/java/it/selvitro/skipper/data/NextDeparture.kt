/*
 * The home's next service: a departure row as today's list carries it, possibly on a later date.
 */
package it.selvitro.skipper.data

typealias NextDeparture = TodayDeparture
