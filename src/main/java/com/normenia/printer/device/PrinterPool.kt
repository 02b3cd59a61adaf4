/*
 * Keeps a registry of printers keyed by UUID: one built-in printer at a fixed address, plus
 * network printers restored from shared preferences, where each is stored as a JSON string.
 * initialise must run first, because the map is lateinit and every other member reads it. Adding,
 * updating or removing a printer replaces the immutable map and writes the network printers back
 * to preferences. Connections are opened in background coroutines. Zones parsed from JSON let
 * callers pick printers by zone id, with an optional default as fallback.
 */
package com.normenia.printer.device

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.facebook.common.internal.Throwables
import com.facebook.react.bridge.ReadableArray
import com.fasterxml.jackson.databind.ObjectMapper
import com.normenia.printer.data.NetworkPrinterConfig
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class PrinterPool(context: Context) {
  companion object {
    const val INNERPRINTER_ADDRESS = "00:11:22:33:44:55"
    const val NETWORK_PRINTER_PREFERENCE_KEY = "link-network-pos-printers"

    /**
     * The built-in printer is never saved, because savePrinters keeps only Network entries.
     */
    const val INNER_PRINTER_UUID = "00112233-4455-6677-8899-aabbccddeeff"
    const val NETWORK_PRINTER_UUID = "00666666-4455-6677-8899-aabbccddeeff"
    val TAG: String? = PrinterPool::class.simpleName
  }

  private val pref = PreferenceManager.getDefaultSharedPreferences(context)
  /**
   * Replaced whole by += and -=. Reading it before initialise throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var mPrinters: Map<UUID, Printer>
  /**
   * Factory that takes a printer id and returns that printer's status callback. The setter hands
   * each pooled printer the callback built for its id. putPrinter wires printers added later.
   */
  var statusChangeListener: ((UUID) -> (Printer.PrinterStatus) -> Unit)? = null
    set(value) {
      mPrinters.forEach {
        it.value.statusChangeListener = value?.invoke(it.key)
        field = value
      }
    }

  fun initialise() {
    // The built-in printer is always present; network printers are restored from preferences
    val innerPrinterId = UUID.fromString(INNER_PRINTER_UUID)
    mPrinters = mapOf(
            innerPrinterId to Printer(PrinterMeta(
                    innerPrinterId,
                    PrinterType.BlueTooth,
                    INNERPRINTER_ADDRESS)
            )
    )

    // Each stored string is one JSON NetworkPrinterConfig. A malformed entry makes readValue throw
    // and aborts initialise.
    val printers = pref.getStringSet(NETWORK_PRINTER_PREFERENCE_KEY, setOf())!!
        .map {
        ObjectMapper().readValue(it, NetworkPrinterConfig::class.java)
        }.map { it.id to Printer(PrinterMeta(
            it.id,
            type = PrinterType.Network,
            address = it.host,
            port = it.port,
            extra = it.extra
        ), it.zones) }

    // Map plus lets later pairs win, so a stored id equal to the built-in UUID would replace that
    // printer.
    mPrinters += printers

    // Connecting happens off the caller's thread, so initialise returns before any printer is
    // connected.
    GlobalScope.launch {
      mPrinters.map { it.value.connect() }
    }
  }

  fun updatePrinter(id: UUID, zoneList: ReadableArray? = null, extra: String? = null) {
    try {
      val printer = mPrinters[id]

      // Each array element must be a JSON string. Cast or parse failures reach the catch below.
      val zones = zoneList?.toArrayList()?.map { mapPrinterZone(it as String) }
      // An id not in the pool is skipped silently here, so the error message about a missing
      // printer comes only from other failures.
      // A null zone list keeps the existing zones, as a null extra keeps the extra.
      if (zoneList != null) printer?.zones = zones

      // A blank extra is ignored, so extra cannot be cleared through this method.
      if (!extra.isNullOrBlank()) {
        printer?.meta?.extra = extra
      }

      savePrinters()
    } catch (ex: Exception) {
      throw IllegalStateException("cannot find printer: $id: ${ex.localizedMessage}")
    }
  }

  /**
   * Logs and rethrows through Throwables.propagate, so a bad zone aborts the whole put or update.
   */
  private fun mapPrinterZone(zoneStr: String): PrintZone {
    return try {
      val mapper = ObjectMapper()
      mapper.readValue(zoneStr, PrintZone::class.java)
    }catch (ex: Exception) {
      Log.d("PrinterPool", "Invalid printer zone data detected")
      throw Throwables.propagate(ex)
    }
  }

  /**
   * Returns the new random id as a string. A null zone list gives an empty zone list.
   */
  @Synchronized fun putPrinter(host: String, port: Int, zoneList: ReadableArray? = null, extra: String = ""): String {
    val id: UUID = UUID.randomUUID()
    val zones = zoneList?.toArrayList()?.map { mapPrinterZone(it as String) }

    val printer = Printer(PrinterMeta(
        id,
        type = PrinterType.Network,
        address = host,
        port = port,
        extra = extra
    ), zones ?: listOf())
    // Wired before connect starts, so status changes during connection reach the listener.
    printer.statusChangeListener =  statusChangeListener?.invoke(id)


    GlobalScope.launch {
      printer.connect()
    }

    mPrinters += id to printer
    savePrinters()
    return id.toString()
  }

  /**
   * Closes the connection before dropping the printer. An unknown id only triggers a save.
   */
  @Synchronized fun removePrinter(id: UUID) {
    try {
      mPrinters[id]?.close()
      mPrinters -= id
      savePrinters()
    } catch (ex: UnsupportedOperationException) {
      Log.w(TAG, ex)
    }
  }

  private fun printerInZone(printer: Printer, zoneId: String): Boolean {
      // A printer with null zones belongs to no zone.
      return printer.zones?.any { it.uuid == zoneId } ?: false
  }

  /**
   * Example: if no printer is in zone "A" and the default is D, this returns [printer D], or
   * throws if D is unknown. With no default it returns an empty list.
   */
  fun getPrintersByZone(zoneId: String, defaultPrinter: UUID? = null): List<Printer> {
    val filteredPrinters = mPrinters.values.filter {printerInZone(it, zoneId) }

    if (filteredPrinters.isEmpty() && defaultPrinter != null) {
      return listOf(getPrinter(defaultPrinter))
    }

    return filteredPrinters
  }

  fun getPrinter(id: UUID): Printer {
    return mPrinters[id] ?: throw IllegalArgumentException("Printer $id cannot be found.")
  }

  fun getPrinters(): Map<UUID, Printer> {
    // A snapshot copy, so later adds and removes do not show through it.
    return mPrinters.toMap()
  }

  /**
   * Rewrites the whole preference set on a background coroutine. Callers ignore the Deferred, so
   * the write may finish after they return. Non-network printers map to null and are dropped.
   */
  private fun savePrinters() = GlobalScope.async {
    pref.edit()
      .putStringSet(NETWORK_PRINTER_PREFERENCE_KEY, mPrinters
          .map {
            val printer = it.value
            val mapper = ObjectMapper()
            when (printer.meta.type) {
              PrinterType.Network -> mapper.writeValueAsString(NetworkPrinterConfig(
                  id = it.key,
                  host = printer.meta.address,
                  port = printer.meta.port,
                  extra = printer.meta.extra,
                  zones = printer.zones
              ))
              else -> null
            }
          }
          .filterNotNull()
          .toSet()
      ).apply()
  }

  fun onDestroy() {
    savePrinters()
  }
}
