package com.obvovan.ph.monitor.util

import android.os.Environment
import android.os.StatFs

class FileUtil {
    companion object {
        //SDCard availability threshold value 200M
        private const val MIN_SDCARD_CAPACITY = 200

        /**
         * Check for the presence of SD card
         */
        fun isSdcardExists(): Boolean {
            return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        }

        /**
         * Is the SD card full?
         * @return Is true if the SD card is full. That is, the condition "remaining space < threshold value " is satisfied
         */
        fun isSdcardFull(): Boolean {
            val file = Environment.getExternalStorageDirectory()
            val stat = StatFs(file.path)
            val blockSize = stat.blockSizeLong
            val availableBlocks = stat.availableBlocksLong
            // Long math avoids overflow; integer division truncates, e.g. 4096-byte blocks × 51200
            // = exactly 200 MiB, not full; one block fewer gives 199, full.
            return availableBlocks * blockSize / 1024 / 1024 < MIN_SDCARD_CAPACITY
        }
    }
}
