package stubs.nfc;

import org.robolectric.annotation.Implements;

/**
 * Goes with MemoryTag (see README): an empty shadow in place of Robolectric's own, which only flips
 * a flag on connect and close, so that Android's tag technology code reaches the tag's INfcTag.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowTagTechnology {
}
