package com.lanritec.mobileclient.sdk.utils

import com.lanritec.mobileclient.sdk.log.Logger

/**
 * Request codes stay within 1..65535, the range this generator keeps distinct per tag.
 */
object RequestCodeGenerator {

    /**
     * These collections are not synchronised; concurrent callers can race.
     */
    private val usedCodes = hashSetOf<Int>()
    private val codesByTag = hashMapOf<String, Int>()

    private fun findFreeCode(code: Int): Int {
        for (i in 1 until 65535) {
            // Probes upward from the hash with wraparound and skips 0, e.g. a busy 65534 tries 0
            // (skipped), then 1.
            val resultCode = (code + i) % 65535
            if (resultCode != 0 && !usedCodes.contains(resultCode)) {
                return resultCode
            }
        }
        Logger.e("RequestCodeGenerator", "Unable to find unique request code!")
        return code
    }

    private fun generateCode(tag: String): Int {
        // Low 16 bits of the hash; 0 is bumped to 1, so a code is never zero.
        var code = tag.hashCode() and 0xFFFF
        if (code == 0) {
            code ++
        }
        if (usedCodes.contains(code) && usedCodes.size < 65535) {
            code = findFreeCode(code)
        } else if (usedCodes.size >= 65535) {
            Logger.e("RequestCodeGenerator", "Cannot generate unique request code - all values are already reserved")
        }
        // When every value is taken, the duplicate code is still recorded and returned.
        usedCodes.add(code)
        codesByTag[tag] = code
        return code
    }

    /**
     * Generates the most probably unique request code for the specified base string
     */
    fun uniqueCode(base: String): Int {
        // Not recorded in usedCodes, so it may clash with codes from getRequestCode and may be 0.
        return 0xFFFF and (base.hashCode() + System.currentTimeMillis().toInt())
    }

    /**
     * Generates a unique requestCode for the specified tag value. If code generated is not unique
     * another code will be generated
     */
    fun getRequestCode(tag: String): Int {
        // The same tag always returns the same code for the life of the process.
        codesByTag[tag]?.also {
            return it
        } ?: run {
            return generateCode(tag)
        }
    }
}
