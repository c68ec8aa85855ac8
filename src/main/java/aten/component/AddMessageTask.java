/*
 * Runnable that, when run, removes the stored message from its MessageOSD owner through
 * removeItem.
 */
package aten.component;

class AddMessageTask implements Runnable {
    final Object message;
    final MessageOSD owner;

    AddMessageTask(MessageOSD owner, Object message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        this.owner.removeItem(this.message);
    }
}
