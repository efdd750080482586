// Gantt chart: expands and collapses summary rows, and opens the date style chooser.
var tsGantt = {

    /* Collapses or expands the row holding this toggle link. */
    toggle: function(link) {
        var row = link.parentNode.parentNode;
        var depth = +row.getAttribute("data-depth");
        var collapse = row.classList.toggle("tsgCollapsed");
        // rows under a collapsed descendant stay hidden when this row expands
        var hideBelow = Infinity;
        for (var r = row.nextElementSibling; r; r = r.nextElementSibling) {
            var d = +r.getAttribute("data-depth");
            if (d <= depth)
                break;
            var hidden = collapse || d > hideBelow;
            r.style.display = (hidden ? "none" : "");
            if (!hidden)
                hideBelow = (r.classList.contains("tsgCollapsed") ? d : Infinity);
        }
        return false;
    },

    /* Shows or hides the date style chooser, showing the style in use. */
    config: function(chartId) {
        var select = document.getElementById(chartId + "_config");
        var style = new URL(location.href).searchParams.get(select.name);
        if (style)
            select.value = style;
        select.style.display = (select.style.display ? "" : "none");
    },

    /* Reloads the page with the chosen date style. */
    setDateStyle: function(select) {
        var url = new URL(location.href);
        url.searchParams.set(select.name, select.value);
        location.href = url.href;
    }
};
