/*
 * Kinds of printer device. PrinterPool saves only Network printers to preferences.
 */
package com.normenia.printer.device

enum class PrinterType {
  BlueTooth,
  CashDrawer,
  Network
}
