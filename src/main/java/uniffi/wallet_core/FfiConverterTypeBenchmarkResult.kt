/*
 * Serializes a BenchmarkResult as three unsigned ints followed by one unsigned long, handing each
 * field to its primitive converter. read, allocationSize and write must all walk the fields in the
 * same order (mKib, t, p, elapsedMs), or bytes would land in the wrong fields.
 */
package uniffi.wallet_core

import java.nio.ByteBuffer

object FfiConverterTypeBenchmarkResult: FfiConverterRustBuffer<BenchmarkResult> {
    override fun read(buf: ByteBuffer): BenchmarkResult {
        return BenchmarkResult(
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: BenchmarkResult) = (
            FfiConverterUInt.allocationSize(value.mKib) +
            FfiConverterUInt.allocationSize(value.t) +
            FfiConverterUInt.allocationSize(value.p) +
            FfiConverterULong.allocationSize(value.elapsedMs)
    )

    override fun write(value: BenchmarkResult, buf: ByteBuffer) {
        FfiConverterUInt.write(value.mKib, buf)
        FfiConverterUInt.write(value.t, buf)
        FfiConverterUInt.write(value.p, buf)
        FfiConverterULong.write(value.elapsedMs, buf)
    }
}
