package uniffi.wallet_core

/**
 * Something that holds native resources until destroy is called.
 */
interface Disposable {
    /**
     * Must be called once done with the object, or its native resources stay held.
     */
    fun destroy()
}
