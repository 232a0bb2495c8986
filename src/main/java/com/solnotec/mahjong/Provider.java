/*
 * An empty FileProvider subclass, so every behavior comes from FileProvider.
 */
package com.solnotec.mahjong;

import androidx.core.content.FileProvider;

public class Provider extends FileProvider {

}
