// Stand-in for licensing.LicenseCodec, the maker's licence codec library (not served by any
// registry). It decodes nothing and always refuses, so VallaVoEngine's licence check stays in
// force: LicenseChecker turns the IOException below into IllegalStateException.
package licensing

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object LicenseCodec {
    @Throws(IOException::class)
    fun decryptStream(input: InputStream, output: OutputStream) {
        throw IOException("licensing.LicenseCodec is not available in this build")
    }

    fun verifySignature(payload: String, signature: String): Boolean = false
}
