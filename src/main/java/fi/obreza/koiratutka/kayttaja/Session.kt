/*
 * Declares three login states as a plain enum with no behaviour.
 */
package fi.obreza.koiratutka.kayttaja

internal enum class Session { CHECKING, LOGGED_OUT, LOGGED_IN }
