/*
 * Supplies default values for bracketed macro tokens and substitutes them into strings. It also
 * formats dates and millisecond positions as text.
 */
package com.valtator.util

import com.valtator.internal.Components
import com.valtator.internal.Platform
import com.valtator.internal.application
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import kotlin.random.Random

const val ISO_8601_24H_FULL_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"

private const val protocols = "2, 3, 5, 6, 7, 8"

/**
 * Substituted for any token that is unknown, unsupported, or missing from the supplied map.
 */
private const val unknownValue = "-1"

fun getDefaultMacros(): Map<Macro, String> {
    // The cache buster has eight digits. The upper bound is exclusive, so values range from
    // 10000000 to 99999998.
    return mapOf(
        Macro.cacheBusting to Random.nextInt(10000000, 99999999).toString(),
        Macro.timestamp to Date().toIsoString,
        Macro.appBundle to application.packageName,
        Macro.omidPartner to "Valtator/2.36.1",
        Macro.limitAdTracking to if (Platform.adInfo.isLimitAdTrackingEnabled()) "1" else "0",
        Macro.vastVersions to protocols,
        Macro.adCount to "1",
        Macro.adType to "video",
        Macro.placementType to "1",
        Macro.serverSide to "0",
        Macro.clickType to "1"
    )
}

internal val Date.toIsoString: String
    get() = if (Components.isApi26()) {
        OffsetDateTime.ofInstant(toInstant(), ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    } else {
        SimpleDateFormat(ISO_8601_24H_FULL_FORMAT, Locale.US).format(this)
    }

/**
 * Example: 3723456 ms gives 01:02:03.456. Hours are not wrapped, so they can exceed two digits.
 */
internal val Long.asVastPositionString: String
    get() = String.format(
        "%02d:%02d:%02d.%03d",
        this / 1000 / 3600,//hours
        (this / 1000 / 60) % 60,//minutes
        (this / 1000) % 60,//seconds
        this % 1000//milliseconds
    )

/**
 * The lazy match replaces each bracketed token separately. The whole match, brackets included, is
 * uppercased before it is compared with rawValue, so the input's case does not matter. With the
 * default empty map, every token becomes -1.
 */
fun String.replaceMacros(macros: Map<Macro, String> = emptyMap()) =
    replace(Pattern.compile("\\[(.*?)]").toRegex()) { matchResult ->
        Macro.values().find {
            it.rawValue == matchResult.value.uppercase(Locale.ROOT)
        }?.takeIf { it.supported }?.let {
            macros[it] ?: unknownValue
        } ?: unknownValue
    }
