/*
 * Gives LibraryGame the second name GameRow; both denote one type.
 */
package tech.bridarix.app.data

typealias GameRow = LibraryGame
