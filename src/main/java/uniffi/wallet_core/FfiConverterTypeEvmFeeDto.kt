/*
 * Packs an EvmFeeDto into a buffer field by field: a boolean, an unsigned long, three strings and
 * two unsigned longs. allocationSize sums each field's own size so the caller can reserve space
 * before write, and read rebuilds the object by consuming fields in exactly the write order.
 */
package uniffi.wallet_core

import java.nio.ByteBuffer

object FfiConverterTypeEvmFeeDto: FfiConverterRustBuffer<EvmFeeDto> {
    override fun read(buf: ByteBuffer): EvmFeeDto {
        // Constructor arguments are positional: eip1559, gasLimit, the three fee strings, then
        // nonce and observedChainId.
        return EvmFeeDto(
            FfiConverterBoolean.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: EvmFeeDto) = (
            FfiConverterBoolean.allocationSize(value.eip1559) +
            FfiConverterULong.allocationSize(value.gasLimit) +
            FfiConverterString.allocationSize(value.maxFeePerGas) +
            FfiConverterString.allocationSize(value.maxPriorityFeePerGas) +
            FfiConverterString.allocationSize(value.gasPrice) +
            FfiConverterULong.allocationSize(value.nonce) +
            FfiConverterULong.allocationSize(value.observedChainId)
    )

    override fun write(value: EvmFeeDto, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.eip1559, buf)
        FfiConverterULong.write(value.gasLimit, buf)
        // All three fee strings are written whatever eip1559 holds; the flag only travels
        // alongside them.
        FfiConverterString.write(value.maxFeePerGas, buf)
        FfiConverterString.write(value.maxPriorityFeePerGas, buf)
        FfiConverterString.write(value.gasPrice, buf)
        FfiConverterULong.write(value.nonce, buf)
        FfiConverterULong.write(value.observedChainId, buf)
    }
}
