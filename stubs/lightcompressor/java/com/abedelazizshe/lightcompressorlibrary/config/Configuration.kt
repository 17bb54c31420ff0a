// Stand-in for the config classes of the LightCompressor video library
// (com.abedelazizshe.lightcompressorlibrary.config), which no registry here serves.
// Configuration carries no settings: the stand-in does not re-encode. StorageConfiguration says
// where the output goes: saveAt (a folder under the shared storage, e.g. Movies/…) with
// isExternal, else the app's files folder; fileName is the output's name.
package com.abedelazizshe.lightcompressorlibrary.config

class Configuration

data class StorageConfiguration(
    var fileName: String? = null,
    var saveAt: String? = null,
    var isExternal: Boolean = true,
)
