/*
 * Runs A* path searches for queued requests a few steps at a time against a GameMap. Callers
 * enqueue a PathEntry, call pump repeatedly, and later collect the result with takeCompleted using
 * the same traveller key. pump takes deferred requests one at a time in arrival order. Its first
 * call for a request only seeds the open list through start, and later calls run advance up to the
 * given count. The pending, finished and ready lists hold the open list, closed list and neighbour
 * scratch list of the single active search, and they are emptied whenever that search ends.
 */
package unnamed;

import java.util.Vector;

public class Scheduler {
    /**
     * 0 before any search, 1 while searching, 2 when the target was reached, 3 when the open list
     * ran dry or the search was cancelled.
     */
    private int state = 0;
    private GameMap owner;
    /**
     * Open list, kept in ascending estimate order by insertSorted so pollFirst yields the cheapest
     * node.
     */
    public Vector pending;
    private Vector finished;
    private Vector ready;
    private PathNode first;
    private PathNode target;
    private Vector completed;
    private Vector deferred;
    /**
     * Request whose search is running; null between requests.
     */
    private PathEntry current;
    /**
     * Set by cancelKey for the running request; pump then drops the request without storing a
     * result.
     */
    private boolean cancelled;

    public Scheduler(GameMap owner) {
        this.pending = new Vector();
        this.finished = new Vector();
        this.ready = new Vector();
        this.completed = new Vector();
        this.deferred = new Vector();
        this.owner = owner;
    }

    private void clearAll() {
        this.pending.removeAllElements();
        this.finished.removeAllElements();
        this.ready.removeAllElements();
        System.gc();
    }

    public void start(PathNode start, PathNode target) {
        this.first = start;
        this.target = target;
        this.pending.addElement(first);
        this.state = 1;
        this.cancelled = false;
    }

    // process one iteration of A* - returns current state
    public int advance() {
        if (state == 0)
            return -1;
        if (state == 2)
            return state;
        // An empty open list means no route exists, and cancellation ends the search the same way;
        // pump tells the two apart by the cancelled flag.
        if (pending.size() == 0 || cancelled) {
            state = 3;
            return state;
        }
        this.ready.removeAllElements();
        // The local current is the node being expanded, while this.current is the request, which
        // must already be set when the target is reached.
        PathNode current = pollFirst(pending);
        if (current.isSamePosition(target)) {
            // we found the path to target; store it on the request being processed
            this.current.path = new Vector();
            PathNode node = current;
            while (node != null) {
                this.current.path.insertElementAt(node, 0);
                node = node.parent;
            }
            state = 2;
            return state;
        }
        current.expand(owner, ready, target);
        for (int i = ready.size() - 1; i >= 0; i--) {
            PathNode element = (PathNode) ready.elementAt(i);
            PathNode pend = this.findMatch(pending, element);
            // A neighbour replaces an open or closed node at the same x,y only when its estimate
            // is no larger, so ties favour the newer route. The closed list is searched only if
            // the open entry does not already rule the neighbour out.
            PathNode checked = (pend == null || element.estimate <= pend.estimate) ? this.findMatch(finished, element)
                    : null;
            if ((pend == null || element.estimate <= pend.estimate)
                    && (checked == null || element.estimate <= checked.estimate)) {
                if (pend != null) {
                    pending.removeElement(pend);
                }
                if (checked != null) {
                    finished.removeElement(checked);
                }
                this.insertSorted(this.pending, element);
            }
        }
        this.finished.addElement(current);
        return state;
    }

    public void enqueue(PathEntry path) {
        // drop any completed result for the same traveller
        for (int i = completed.size() - 1; i >= 0; i--) {
            PathEntry p = (PathEntry) completed.elementAt(i);
            // Travellers are matched by identity here and in cancelKey, but takeCompleted uses
            // equals.
            if (p.target == path.target) {
                completed.removeElement(p);
            }
        }
        // don't queue the same path several times for one unit
        cancelKey(path.target);
        deferred.addElement(path);
    }

    public void cancelKey(Object traveller) {
        // remove pending tasks for the target
        for (int i = deferred.size() - 1; i >= 0; i--) {
            PathEntry p = (PathEntry) deferred.elementAt(i);
            if (p.target == traveller) {
                deferred.removeElement(p);
            }
        }
        if (current != null && current.target == traveller)
            cancelled = true;
    }

    // run up to N search steps for the current request
    public void pump(int tasks) {

        // The next request starts only after the previous one has produced a result or been
        // dropped.
        if (current == null && deferred.size() > 0) {
            current = (PathEntry) deferred.firstElement();
            deferred.removeElement(current);
            cancelled = false;
        }

        if (current != null) {
            // A fresh request is only seeded on this call; stepping begins on the next pump.
            if (state != 1) {
                this.start(this.current.from, this.current.to);
            } else if (owner != null) {
                while (tasks-- > 0 && state == 1) {
                    this.advance();
                }
            }
            if (cancelled) {
                current = null;
                this.clearAll();
            } else if (state == 2) {
                completed.addElement(current);
                current = null;
                this.clearAll();
            } else if (state != 1) {
                if (state != 4) {
                    if (current != null) {
                        current.flag = 1; // bad result, no path found
                        completed.addElement(current);
                        current = null;
                        this.clearAll();
                    }
                } else {
                    this.clearAll();
                }
            }
        }
    }

    // see if the calculated vector matches the one requested for this unit
    public PathEntry takeCompleted(Object match) {
        for (int i = completed.size() - 1; i >= 0; i--) {
            PathEntry p = null;
            try {
                p = (PathEntry) completed.elementAt(i);
            } catch (Exception e) {
                break;
            }
            // Scanning from the end returns the most recently completed result for this traveller.
            if (p.target.equals(match)) {
                completed.removeElement(p);
                return p;
            }
        }
        return null;
    }

    public void insertSorted(Vector v, PathNode item) {
        int l = v.size();
        for (int i = 0; i < l; i++) {
            // The item goes before the first entry with an equal or larger estimate, so it lands
            // ahead of ties: inserting 5 into 3,5,8 gives 3, the new 5, the old 5, then 8.
            if (((PathNode) v.elementAt(i)).estimate >= item.estimate) {
                v.insertElementAt(item, i);
                return;
            }
        }
        v.addElement(item);
    }

    public PathNode pollFirst(Vector v) {
        if (v.size() == 0)
            return null;
        PathNode pn = (PathNode) v.elementAt(0);
        v.removeElementAt(0);
        return pn;
    }

    private PathNode findMatch(Vector v, PathNode item) {
        for (int i = v.size() - 1; i >= 0; i--) {
            PathNode pn = (PathNode) v.elementAt(i);
            // Nodes match by coordinates only, regardless of estimate or parent.
            if (pn.x == item.x && pn.y == item.y) {
                return pn;
            }
        }
        return null;
    }
}
