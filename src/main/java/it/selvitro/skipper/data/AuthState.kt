/*
 * Two-state login flag, with no pending or loading value.
 */
package it.selvitro.skipper.data

enum class AuthState { LoggedOut, LoggedIn }
