package com.brameto.lagutasyarosmalaoffline;

/**
 * Marks what follows the download cache's item statuses (AudioCacheService).
 */
interface CacheStatusListener {
}
