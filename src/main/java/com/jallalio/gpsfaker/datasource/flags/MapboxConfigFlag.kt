/*
 * Declares a singleton feature flag whose key string is "mapbox_on".
 */
package com.jallalio.gpsfaker.datasource.flags

import lib.common.config.FeatureFlags

object MapboxConfigFlag : FeatureFlags.Flag("mapbox_on")
