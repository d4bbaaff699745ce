/**
 * Assigns the appmeta package to a code set through the CodeSet annotation.
 */
@CodeSet("sas.platform.platobj")
package com.ralnoro.batch.appmeta;

import com.ralnoro.codepolicy.CodeSet;
