/*
 * Checks how UpdateManifestParser reads the two manifest shapes, a files list and a flat object,
 * how it rejects unusable input, and how it decides whether a remote version is newer.
 */
package online.brivetor.stb.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    @Test
    fun manifestEntryApkUrlAndVersionRules() {
        val base = "http://u/proj"
        // In the list form the entry flagged isLatest is chosen. Its build string gives both code
        // 12 and the name, and its file name is joined to the base.
        val listed = UpdateManifestParser.parseManifest(
            """{"files":[{"name":"old.apk","versionCode":9},{"name":"new.apk","build":"12","isLatest":true}]}""", base,
        )!!
        assertEquals(listOf<Any>(12, "12", "http://u/proj/new.apk", "new.apk"),
            listOf(listed.versionCode, listed.versionName, listed.apkUrl, listed.fileName))
        // An absolute apkUrl is kept as it is, query included, while the file name drops the
        // query.
        val absolute = UpdateManifestParser.parseManifest("""{"versionCode":11,"apkUrl":"https://cdn/x/app.apk?sig=1"}""", base)!!
        assertEquals("https://cdn/x/app.apk?sig=1" to "app.apk", absolute.apkUrl to absolute.fileName)
        // A body that is not JSON, or JSON with neither a version nor an APK, yields null.
        assertNull(UpdateManifestParser.parseManifest("<html>404</html>", base))
        assertNull(UpdateManifestParser.parseManifest("""{"changelog":"x"}""", base))

        // The version code decides: 11 beats 10 despite a lower name, an equal code is not newer,
        // and code 0 with an empty name is not newer.
        assertTrue(UpdateManifestParser.isNewerVersion(10, "1.0.9", 11, "1.0.0"))
        assertFalse(UpdateManifestParser.isNewerVersion(10, "1.0.9", 10, "2.0.0"))
        assertFalse(UpdateManifestParser.isNewerVersion(10, "1.0.9", 0, ""))
    }
}
