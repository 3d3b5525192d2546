/*
 * Takes no arguments, so every instance carries the same fixed message.
 */
package com.example.ui

class BreakException : Exception("Break loop execution")
