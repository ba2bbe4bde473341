package uniffi.wallet_core

import java.nio.ByteBuffer

public object FfiConverterTypeWalletError : FfiConverterRustBuffer<WalletException> {
    override fun read(buf: ByteBuffer): WalletException {
        // The leading Int picks the variant. Tags run 1 to 7 and must match the numbers write
        // puts. Only variants 1, 2 and 7 carry a reason string after the tag, and an unknown tag
        // throws instead of guessing a variant.
        return when(buf.getInt()) {
            1 -> WalletException.InvalidMnemonic(
                reason = FfiConverterString.read(buf),
            )
            2 -> WalletException.InvalidInput(
                reason = FfiConverterString.read(buf),
            )
            // Variants without fields are encoded as the 4-byte tag alone, so nothing further is
            // read.
            3 -> WalletException.AuthFailed()
            4 -> WalletException.VaultCorrupted()
            5 -> WalletException.SessionNotFound()
            6 -> WalletException.TokenInvalid()
            7 -> WalletException.Internal(
                reason = FfiConverterString.read(buf),
            )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Every variant costs 4 bytes for the tag, plus the encoded reason for the three that have
     * one. This must match what write emits, or the buffer is sized wrong.
     */
    override fun allocationSize(value: WalletException): ULong {
        return when(value) {
            is WalletException.InvalidMnemonic -> (
                    // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                    + FfiConverterString.allocationSize(value.reason)
                )
            is WalletException.InvalidInput -> (
                    // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                    + FfiConverterString.allocationSize(value.reason)
                )
            is WalletException.AuthFailed -> (
                    // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                )
            is WalletException.VaultCorrupted -> (
                    // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                )
            is WalletException.SessionNotFound -> (
                    // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                )
            is WalletException.TokenInvalid -> (
                    // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                )
            is WalletException.Internal -> (
                    // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                    + FfiConverterString.allocationSize(value.reason)
                )
        }
    }

    /**
     * Tag numbers here mirror read. Renumbering or reordering a variant on one side only makes
     * errors decode as the wrong variant or throw.
     */
    override fun write(value: WalletException, buf: ByteBuffer) {
        when(value) {
            is WalletException.InvalidMnemonic -> {
                buf.putInt(1)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is WalletException.InvalidInput -> {
                buf.putInt(2)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is WalletException.AuthFailed -> {
                buf.putInt(3)
                Unit
            }
            is WalletException.VaultCorrupted -> {
                buf.putInt(4)
                Unit
            }
            is WalletException.SessionNotFound -> {
                buf.putInt(5)
                Unit
            }
            is WalletException.TokenInvalid -> {
                buf.putInt(6)
                Unit
            }
            is WalletException.Internal -> {
                buf.putInt(7)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
