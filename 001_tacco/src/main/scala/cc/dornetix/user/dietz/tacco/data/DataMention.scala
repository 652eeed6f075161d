/*
 * An empty marker trait that declares no members for implementers to supply.
 */
package cc.dornetix.user.dietz.tacco.data

trait DataMention
