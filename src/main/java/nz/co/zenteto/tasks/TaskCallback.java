/*
 * Generic completion hook that receives a background task's TaskResult of any payload type.
 */
package nz.co.zenteto.tasks;

public interface TaskCallback {
    <E> void taskComplete(TaskResult<E> result);
}
