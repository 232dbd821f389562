# Stand-in for Modeller, which can't be had here: only what the generated multi_tempN.py uses.
# Used as MODELLER=python3 with PYTHONPATH=<project>/stubs; see automodel.py.


class log:
    @staticmethod
    def verbose():
        pass


class io_data:
    atom_files_directory = './'


class environ:
    def __init__(self):
        self.io = io_data()
