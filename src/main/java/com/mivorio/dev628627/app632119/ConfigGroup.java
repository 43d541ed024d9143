package com.mivorio.dev628627.app632119;

/**
 * Stand-in for the ad SDK's configuration group that NetworkConfig entries belong to; no ad
 * configuration is part of this build.
 */
final class ConfigGroup {
}
