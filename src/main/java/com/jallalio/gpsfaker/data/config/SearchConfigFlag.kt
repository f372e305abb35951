/*
 * Names the feature flag "search_on" as one shared object.
 */
package com.jallalio.gpsfaker.data.config

import lib.common.config.FeatureFlags

object SearchConfigFlag : FeatureFlags.Flag("search_on")
