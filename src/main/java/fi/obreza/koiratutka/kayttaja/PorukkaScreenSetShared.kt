/*
 * Sets whether a device is shared in a group, forwarding ids and flag.
 */
package fi.obreza.koiratutka.kayttaja

internal suspend fun porukkaScreenSetShared(
    api: PorukkaApi,
    group: PorukkaApi.Group,
    device: Long,
    shared: Boolean,
) {
    api.setShared(group.id, device, shared)
}
