package cc.dornetix.user.dietz.tacco.data

/**
 * This is the overarching class for "database" entries of collections.
 */
trait DataEntity
