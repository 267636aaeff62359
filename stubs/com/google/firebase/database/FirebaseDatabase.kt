// Stand-in for the Firebase Realtime Database client: one in-memory tree plays the server, and
// DatabaseReference.setValue is how the server's side writes into it.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    internal val root = HashMap<String, Any?>()
    internal val listeners = HashMap<List<String>, MutableList<ChildEventListener>>()

    internal fun valueAt(path: List<String>): Any? = path.fold<String, Any?>(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    fun getReference(path: String) = DatabaseReference(this, path.split('/').filter { it.isNotEmpty() })

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    /** Reports each child already there as added, then each child written under this path. */
    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        // Here the added callbacks run at once on the caller's thread, whereas Firebase delivers
        // them later on the main thread.
        db.listeners.getOrPut(path) { ArrayList() }.add(listener)
        (db.valueAt(path) as? Map<*, *>)?.forEach { (key, value) -> listener.onChildAdded(DataSnapshot(key as String, value), null) }
        return listener
    }

    fun removeEventListener(listener: ChildEventListener) {
        db.listeners[path]?.remove(listener)
    }

    @Suppress("UNCHECKED_CAST")
    fun setValue(value: Any?) {
        // Each listener above this path hears of its own child that holds the write.
        val watched = db.listeners.keys.filter { it.size < path.size && path.subList(0, it.size) == it }
        val existed = watched.associateWith { db.valueAt(path.subList(0, it.size + 1)) != null }
        var node = db.root
        for (key in path.dropLast(1)) {
            node = node[key] as? HashMap<String, Any?> ?: HashMap<String, Any?>().also { node[key] = it }
        }
        // Writing null here keeps the key and reports it as changed or added, whereas Firebase
        // deletes the child and calls onChildRemoved.
        node[path.last()] = value
        for (at in watched) {
            val child = path.subList(0, at.size + 1)
            val snapshot = DataSnapshot(child.last(), db.valueAt(child))
            for (listener in db.listeners.getValue(at).toList()) {
                if (existed.getValue(at)) listener.onChildChanged(snapshot, null) else listener.onChildAdded(snapshot, null)
            }
        }
    }
}

class DataSnapshot(val key: String?, val value: Any?) {
    fun exists() = value != null
}

class DatabaseError

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot)
    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(error: DatabaseError)
}
