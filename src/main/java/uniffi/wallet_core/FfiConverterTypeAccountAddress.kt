/*
 * Serializes an AccountAddress as its network, account index and address in that fixed order,
 * reads them back in the same order, and sizes it as the sum of the three fields.
 */
package uniffi.wallet_core

import java.nio.ByteBuffer

public object FfiConverterTypeAccountAddress : FfiConverterRustBuffer<AccountAddress> {
    override fun read(buf: ByteBuffer): AccountAddress {
        // Arguments follow the constructor order, which must match the write order below.
        return AccountAddress(
            FfiConverterTypeNetworkId.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
        )
    }
    override fun allocationSize(value: AccountAddress) = (
            FfiConverterTypeNetworkId.allocationSize(value.network) +
            FfiConverterUInt.allocationSize(value.accountIndex) +
            FfiConverterString.allocationSize(value.address)
    )
    override fun write(value: AccountAddress, buf: ByteBuffer) {
        FfiConverterTypeNetworkId.write(value.network, buf)
        FfiConverterUInt.write(value.accountIndex, buf)
        FfiConverterString.write(value.address, buf)
    }
}
