/*
 * Converts HealthStatus to and from buffer bytes as a string, an unsigned int, a string, then a
 * sequence of NetworkId values. Each step hands off to another converter, so the list's own
 * encoding lives in FfiConverterSequenceTypeNetworkId, and all three methods keep one field order.
 */
package uniffi.wallet_core

import java.nio.ByteBuffer

object FfiConverterTypeHealthStatus: FfiConverterRustBuffer<HealthStatus> {
    override fun read(buf: ByteBuffer): HealthStatus {
        return HealthStatus(
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterSequenceTypeNetworkId.read(buf),
        )
    }

    override fun allocationSize(value: HealthStatus) = (
            FfiConverterString.allocationSize(value.coreVersion) +
            FfiConverterUInt.allocationSize(value.apiLevel) +
            FfiConverterString.allocationSize(value.buildProfile) +
            FfiConverterSequenceTypeNetworkId.allocationSize(value.supportedNetworks)
    )

    override fun write(value: HealthStatus, buf: ByteBuffer) {
        FfiConverterString.write(value.coreVersion, buf)
        FfiConverterUInt.write(value.apiLevel, buf)
        FfiConverterString.write(value.buildProfile, buf)
        // The variable-length network list is written last, so it ends the record.
        FfiConverterSequenceTypeNetworkId.write(value.supportedNetworks, buf)
    }
}
