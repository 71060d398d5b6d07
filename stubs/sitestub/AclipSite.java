// Site stand-in (stubs/, see README): stands in for the ACLIP and ATIN sites, which the app reaches
// only from the feeds' items (AppUtils.openDetail opens their players, AHiA's, on the item's link),
// so they serve only their watch pages, in AHiA's markup.
package sitestub;

import sitestub.Catalogue.Title;

class AclipSite extends Site {

    AclipSite(String prefix, String source) {
        super(prefix, source);
    }

    /** The link a feed item carries: the title's first watch page. */
    @Override
    String titleUrl(Title t) {
        return watchUrl(t, 0, 1);
    }

    @Override
    String detail(Title t, int episode) {
        return null;
    }

    @Override
    String watch(Title t, int server, int episode) {
        return AhiaSite.watchPage(this, t, server, episode);
    }

    @Override
    String other(Req r) {
        return null;
    }

    @Override
    String card(Title t) {
        return null;
    }
}
