package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * Marks a party interested in cache item changes. AudioCacheMap reports them through the nested
 * Listener.
 */
public interface CacheStatusListener {

    /**
     * The only member. The outer interface declares no methods of its own.
     */
    interface Listener {
        void onStatusChanged(String id, CacheItem.Status status);
    }
}
