/*
 * Kanban board (KanbanReportWriter) and sundry task editor (SundryTaskEditor), in plain
 * JavaScript. Both pages link this file; relative URLs resolve beside them under "//extras/".
 */

/**
 * Wires the board that KanbanReportWriter drew inside the element with id idPrefix: "show
 * more" dividers, the add/edit/delete links, dragging sundry tasks between the columns, and the
 * options menu that filters the blocks by assigned person.
 */
function TsKanbanChart(idPrefix, taskListName) {
    var self = this;
    this.id = idPrefix;
    this.taskListName = taskListName;
    this.root = document.getElementById(idPrefix);
    this.person = null;
    TsKanbanChart.charts[idPrefix] = this;

    this.root.addEventListener("click", function (e) {
        self.onClick(e);
    });
    document.addEventListener("click", function (e) {
        if (!e.target.closest(".tsKanbanOptionsMenu, .tsKanbanOptions"))
            self.showMenu(false);
    });
    if (!this.root.classList.contains("tsKanbanReadOnly")) {
        this.each(".tsKanbanSundryTask", TsKanbanChart.prepareBlock);
        this.wireDragAndDrop();
    }
    this.listPersons();
}

/** The boards on this page, by id prefix, for TsKanbanChartEditor. */
TsKanbanChart.charts = {};

/** Sundry task blocks can be dragged to another column. */
TsKanbanChart.prepareBlock = function (block) {
    if (block.classList.contains("tsKanbanSundryTask"))
        block.draggable = true;
};

/** The person a block is assigned to: the full name from the tooltip if it was shortened. */
TsKanbanChart.personOf = function (block) {
    var who = block.querySelector(".tsKanbanAssigned");
    if (!who)
        return "";
    var tip = who.querySelector(".tsKanbanTooltip");
    return (tip || who).textContent.trim();
};

TsKanbanChart.prototype.each = function (selector, fn) {
    Array.prototype.forEach.call(this.root.querySelectorAll(selector), fn, this);
};

TsKanbanChart.prototype.onClick = function (e) {
    var link = e.target.closest("a, .tsKanbanPersonFilter li");
    if (!link || !this.root.contains(link))
        return;
    var c = link.classList, block = link.closest(".tsKanbanTask");
    if (c.contains("tsKanbanShowMore"))
        this.showMore(link.parentNode);
    else if (c.contains("tsKanbanAddTask"))
        this.openEditor(null);
    else if (c.contains("tsKanbanEdit"))
        this.openEditor(block.id);
    else if (c.contains("tsKanbanDelete"))
        this.deleteTask(block, link);
    else if (c.contains("tsKanbanOptions"))
        this.showMenu(this.menu().style.display == "none");
    else if (link.tagName == "LI")
        this.filterByPerson(link);
    else
        return;
    e.preventDefault();
};

/** Hides the clicked divider and shows the blocks after it up to and including the next one. */
TsKanbanChart.prototype.showMore = function (divider) {
    divider.style.display = "none";
    for (var n = divider.nextElementSibling; n; n = n.nextElementSibling) {
        n.style.display = "";
        if (n.classList.contains("tsKanbanDivider"))
            break;
    }
};

/** Opens the editor in a small window, for a new task when blockId is null. */
TsKanbanChart.prototype.openEditor = function (blockId) {
    var url = "kanbanEditTask?chartId=" + encodeURIComponent(this.id);
    if (blockId)
        url += "&taskId=" + encodeURIComponent(blockId);
    var w = window.open(url, "tsKanbanEditTask",
            "width=460,height=440,resizable=yes,scrollbars=yes");
    if (w)
        w.focus();
};

TsKanbanChart.prototype.deleteTask = function (block, link) {
    var title = block.querySelector(".tsKanbanTaskTitle").innerText.trim();
    if (confirm(TsKanbanChart.tipOf(link) + ": " + title + "?"))
        this.post({ action: "delete", taskId: block.id });
};

TsKanbanChart.tipOf = function (el) {
    var tip = el.querySelector(".tsKanbanTooltip");
    return tip ? tip.textContent.trim() : "";
};

/**
 * Posts an action to the editor. Its answer is script calling TsKanbanChartEditor, which
 * updates this board; on failure the board is reloaded to show the stored state.
 */
TsKanbanChart.prototype.post = function (params) {
    params.chartId = this.id;
    var body = Object.keys(params).map(function (k) {
        return encodeURIComponent(k) + "=" + encodeURIComponent(params[k]);
    }).join("&");
    TsKanbanChart.request("POST", "kanbanEditTask", body, function (xhr) {
        new Function(xhr.responseText)();
    });
};

/** Sends a request and calls onOk with a 200 answer; anything else is shown and reloads. */
TsKanbanChart.request = function (method, url, body, onOk) {
    var xhr = new XMLHttpRequest();
    xhr.open(method, url);
    if (body)
        xhr.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
    xhr.onload = function () {
        if (xhr.status == 200)
            return onOk(xhr);
        alert(xhr.status + " " + xhr.statusText);
        location.reload();
    };
    xhr.onerror = function () {
        alert("Request failed: " + url);
    };
    xhr.send(body);
};

TsKanbanChart.prototype.wireDragAndDrop = function () {
    var self = this, root = this.root;
    function target(e) {
        var t = e.target.nodeType == 1 ? e.target : e.target.parentNode;
        var col = self.dragged && t.closest(".tsKanbanTaskHolder");
        return col && col != self.dragged.parentNode && root.contains(col) ? col : null;
    }
    function mark(col, on) {
        if (col)
            col.classList.toggle("tsKanbanDropTarget", on);
    }
    root.addEventListener("dragstart", function (e) {
        var block = e.target.closest && e.target.closest(".tsKanbanSundryTask");
        if (!block)
            return;
        self.dragged = block;
        block.classList.add("tsKanbanDragging");
        e.dataTransfer.effectAllowed = "move";
        e.dataTransfer.setData("text/plain", block.id);
    });
    root.addEventListener("dragend", function () {
        if (self.dragged)
            self.dragged.classList.remove("tsKanbanDragging");
        self.each(".tsKanbanDropTarget", function (c) { mark(c, false); });
        self.dragged = null;
    });
    root.addEventListener("dragover", function (e) {
        var col = target(e);
        if (col) {
            e.preventDefault();
            e.dataTransfer.dropEffect = "move";
            mark(col, true);
        }
    });
    root.addEventListener("dragleave", function (e) {
        var col = target(e);
        if (col && !col.contains(e.relatedTarget))
            mark(col, false);
    });
    root.addEventListener("drop", function (e) {
        var col = target(e), block = self.dragged;
        if (!col)
            return;
        e.preventDefault();
        mark(col, false);
        col.insertBefore(block, col.firstChild);
        self.post({ action: "changeColumn", taskId: block.id, newColumn: col.id });
    });
};

TsKanbanChart.prototype.menu = function () {
    return this.root.querySelector(".tsKanbanOptionsMenu");
};

TsKanbanChart.prototype.showMenu = function (show) {
    var menu = this.menu();
    if (menu)
        menu.style.display = show ? "" : "none";
};

/** Lists every person assigned on the board in the person filter, between the fixed items. */
TsKanbanChart.prototype.listPersons = function () {
    var list = this.root.querySelector(".tsKanbanPersonFilter");
    if (!list)
        return;
    var names = {}, last = list.querySelector(".tsKanbanPersonUnassigned");
    this.each("li[data-person]", function (li) { li.remove(); });
    this.each(".tsKanbanTask", function (b) { names[TsKanbanChart.personOf(b)] = 1; });
    delete names[""];
    Object.keys(names).sort().forEach(function (name) {
        var li = document.createElement("li");
        li.textContent = name;
        li.setAttribute("data-person", name);
        li.classList.toggle("tsKanbanSelected", name === this.person);
        list.insertBefore(li, last);
    }, this);
    if (this.person === null)
        list.firstElementChild.classList.add("tsKanbanSelected");
};

/** "Everyone" shows all blocks, "Unassigned" those with no person, a name that person's. */
TsKanbanChart.prototype.filterByPerson = function (li) {
    this.person = li.hasAttribute("data-person") ? li.getAttribute("data-person")
            : li.classList.contains("tsKanbanPersonUnassigned") ? "" : null;
    Array.prototype.forEach.call(li.parentNode.children, function (item) {
        item.classList.toggle("tsKanbanSelected", item == li);
    });
    this.showMenu(false);
    this.applyFilter();
};

TsKanbanChart.prototype.applyFilter = function () {
    var person = this.person;
    this.each(".tsKanbanTask", function (b) {
        b.classList.toggle("tsKanbanFilteredOut",
                person !== null && TsKanbanChart.personOf(b) !== person);
    });
};

/**
 * Fetches one block from the report and puts it in the column the report names in the
 * X-Kanban-Dest-Column header: in place if it is already there, else at the column's top.
 */
TsKanbanChart.prototype.reloadBlock = function (blockId, token) {
    var self = this;
    var url = "kanban?taskId=" + encodeURIComponent(blockId) + "&refresh=" + token;
    TsKanbanChart.request("GET", url, null, function (xhr) {
        var col = document.getElementById(xhr.getResponseHeader("X-Kanban-Dest-Column"));
        var holder = document.createElement("div");
        holder.innerHTML = xhr.responseText;
        var block = holder.querySelector(".tsKanbanTask");
        var old = document.getElementById(blockId);
        if (!col || !block)
            return location.reload();
        if (old && old.parentNode == col)
            col.replaceChild(block, old);
        else {
            if (old)
                old.remove();
            col.insertBefore(block, col.firstChild);
        }
        TsKanbanChart.prepareBlock(block);
        self.listPersons();
        self.applyFilter();
    });
};

TsKanbanChart.prototype.removeBlock = function (blockId) {
    var block = document.getElementById(blockId);
    if (block)
        block.remove();
    this.listPersons();
};

/**
 * The sundry task editor. The editor's answers call taskSaved (in the editor window),
 * taskDeleted and taskMoved (in the board window); each updates the board that shows chartId,
 * in this window or in the one that opened it.
 */
var TsKanbanChartEditor = {

    /** Shows the error tips of a refused save, offers known names and focuses the form. */
    init: function () {
        var form = document.forms[0];
        if (!form)
            return;
        Array.prototype.forEach.call(form.querySelectorAll(".hasError"), function (input) {
            var tip = document.createElement("div");
            tip.className = "tsKanbanErrorTip";
            tip.textContent = input.title;
            input.parentNode.appendChild(tip);
        });
        Array.prototype.forEach.call(form.querySelectorAll(".dateItem input"), function (i) {
            i.placeholder = "yyyy-mm-dd";
        });
        TsKanbanChartEditor.offerNames(form.elements.assignedTo, form.elements.chartId.value);
        var first = form.querySelector(".hasError") || form.elements.taskName;
        if (first)
            first.focus();
    },

    /**
     * Suggests the persons listed on the opener's board for the assigned-to field (in place of
     * the host's autocompleter for the form's tsKanbanAutocomplete element).
     */
    offerNames: function (input, chartId) {
        var chart = input && TsKanbanChartEditor.chart(chartId);
        if (!chart)
            return;
        var list = document.createElement("datalist");
        list.id = "tsKanbanPersons";
        chart.each("li[data-person]", function (li) {
            var option = document.createElement("option");
            option.value = li.getAttribute("data-person");
            list.appendChild(option);
        });
        document.body.appendChild(list);
        input.setAttribute("list", list.id);
    },

    taskSaved: function (chartId, taskBlockId, token) {
        TsKanbanChartEditor.taskMoved(chartId, taskBlockId, token);
        window.close();
    },

    taskDeleted: function (chartId, taskBlockId, token) {
        var chart = TsKanbanChartEditor.chart(chartId);
        if (chart)
            chart.removeBlock(taskBlockId);
    },

    taskMoved: function (chartId, taskBlockId, token) {
        var chart = TsKanbanChartEditor.chart(chartId);
        if (chart)
            chart.reloadBlock(taskBlockId, token);
    },

    /** The board chartId in this window, else in the opener; null if neither shows it. */
    chart: function (chartId) {
        var wins = [window, window.opener];
        for (var i = 0; i < wins.length; i++) {
            try {
                var c = wins[i] && !wins[i].closed && wins[i].TsKanbanChart;
                if (c && c.charts[chartId])
                    return c.charts[chartId];
            } catch (e) {
                // another origin: not our board
            }
        }
        return null;
    }
};
