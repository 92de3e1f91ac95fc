/*
 * Lets a String field accept either a JSON string or a JSON number as its text, while always
 * writing a JSON string back.
 */
package `is`.spatula.merchant.core.printing.receipt

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Serializer that reads either a JSON string or a JSON number as a [String].
 */
object StringOrNumberSerializer : KSerializer<String> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("StringOrNumber", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String {
        // Non-JSON formats have no element to inspect, so the value must already be a string.
        val jsonDecoder = decoder as? JsonDecoder ?: return decoder.decodeString()
        val element = jsonDecoder.decodeJsonElement()
        // A number such as 12.5 yields "12.5", while JSON null, an object or an array yields "".
        return (element as? JsonPrimitive)?.contentOrNull ?: ""
    }

    override fun serialize(encoder: Encoder, value: String) {
        // A value read from 42 is written back as "42".
        encoder.encodeString(value)
    }
}
