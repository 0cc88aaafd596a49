window.workBench = "init";
