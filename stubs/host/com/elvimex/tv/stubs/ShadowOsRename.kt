// Stand-in for the device's rename(2) behind android.system.Os.rename, which Robolectric leaves
// as a native no-op (the file stays under its old name): a Robolectric shadow that renames with
// java.nio, replacing the target in one step as rename(2) does. Tests name it in @Config(shadows).
package com.elvimex.tv.stubs

import android.system.Os
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Os::class)
class ShadowOsRename {
    companion object {
        @JvmStatic
        @Implementation
        fun rename(oldPath: String, newPath: String) {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }
}
