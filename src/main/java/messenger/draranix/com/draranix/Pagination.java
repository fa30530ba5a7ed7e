/*
 * Service delegate that can also be asked to load more content, flagging user-started refreshes.
 */
package messenger.draranix.com.draranix;

import restservice.ServiceDelegate;

public interface Pagination extends ServiceDelegate{
    void downloadMoreContent(boolean isRefreshByUser);
}
