// Stand-in for the Flutter engine's task queue: the executor a channel's messages run on.
package queue

typealias WorkQueue = java.util.concurrent.Executor
