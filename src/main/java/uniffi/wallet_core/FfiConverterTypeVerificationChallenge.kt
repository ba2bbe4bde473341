/*
 * Encodes a VerificationChallenge as nothing but its positions list, handing read, allocationSize
 * and write straight to the UInt sequence converter, so its byte layout is exactly that
 * sequence's.
 */
package uniffi.wallet_core

import java.nio.ByteBuffer

public object FfiConverterTypeVerificationChallenge : FfiConverterRustBuffer<VerificationChallenge> {
    override fun read(buf: ByteBuffer): VerificationChallenge {
        return VerificationChallenge(
            positions = FfiConverterSequenceUInt.read(buf), 
        )
    }

    override fun allocationSize(value: VerificationChallenge) = (
            FfiConverterSequenceUInt.allocationSize(value.positions)
    )

    override fun write(value: VerificationChallenge, buf: ByteBuffer) {
        FfiConverterSequenceUInt.write(value.positions, buf)
    }
}
